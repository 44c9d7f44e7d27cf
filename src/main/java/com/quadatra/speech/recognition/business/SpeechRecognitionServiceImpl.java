/*
 * Runs gender recognition jobs one at a time on a single background thread and reports early
 * failures on the main thread. Start picks a task by recognition type (0 live recording, 1 local
 * file, 2 a URL handled by NetFileRecognitionTask), submits it and keeps its Future. Stop detaches
 * the callback of the current task and cancels that Future with interruption. Because the executor
 * has one thread, the model copy queued by init runs before any task submitted later, and a new
 * task cannot run until the previous one ends.
 */
package com.quadatra.speech.recognition.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.interfaces.SpeechRecognitionService;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.quadatra.speech.recognition.model.SpeechParams;
import com.quadatra.speech.recognition.task.FileRecognitionTask;
import com.quadatra.speech.recognition.task.NetFileRecognitionTask;
import com.quadatra.speech.recognition.task.RecognitionBaseTask;
import com.quadatra.speech.recognition.task.RecordRecognitonTask;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.FileUtil;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SpeechRecognitionServiceImpl implements SpeechRecognitionService {
	
	private RecognitionBaseTask recognitionBaseTask;
	
	private RecordRecognitonTask recognitionTask;
	
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	
	private Future<?> curFuture;
	
	private RecongnitionParam recongnitionParam;
	
	/**
	 * Bound to the main looper, so error callbacks reach the caller on the UI thread whichever
	 * thread reported them.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	@Override
	public void init(Context context,final SpeechParams speechParams) {
		executorService.submit(new  Runnable(){
			@Override
			public void run() {
				// Copies the model.dat asset into the app's private files directory, away from the
				// caller's thread.
				String datapath = CommonLib.getInstance().getContext().getFilesDir().getPath()+"/model.dat";
				FileUtil.copyFilesFassets(CommonLib.getInstance().getContext(), "model.dat", datapath);
			}
		});
	}
	
	@Override
	public void release() {
		stopGenderRecongnition();
		// Drops error callbacks that were posted but have not run yet, so none arrive after
		// release.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void startGenderRecongnition(RecongnitionParam param,
			RecognitionCallback callback) {
		// A Future that is not done means a task is still queued or running, so the request is
		// refused with code 1000 instead of starting alongside it.
		if(curFuture != null && !curFuture.isDone()){
			MLog.i("recognition is running");
			callbackError(1000,"recognition is running,please call  stopGenderRecongnition first", callback);
			return ;
		}
		// Stored before validation, so the errors below carry this request's ext, while the 1000
		// error above carries the previous request's ext.
		recongnitionParam = param;
		switch(param.getRecognitionType()){
		case 0:
			// Recording needs the record-audio permission up front; without it nothing is
			// submitted and code 1004 is reported.
			if(PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())){
				recognitionTask = new RecordRecognitonTask(param, callback);
				curFuture = executorService.submit(recognitionTask);
			}else{
				MLog.i("had not recrord aduio permission,please request first");
				callbackError(1004,"had not recrord aduio permission,please request first", callback);
			}
			break;
		case 1:
			if(!TextUtils.isEmpty(param.getFilePath())){
				 recognitionBaseTask = new FileRecognitionTask(param.getFilePath());
				 recognitionBaseTask.setRecognitionCallback(callback);
				 recognitionBaseTask.setRecongnitionParam(param);
				 curFuture = executorService.submit(recognitionBaseTask);
			}else{
				MLog.i("filePath is empty");
				callbackError(1001,"filePath is empty", callback);
			}
			break;
		case 2:
			if(!TextUtils.isEmpty(param.getFilePath())){
				recognitionBaseTask = new NetFileRecognitionTask(param.getFilePath());
				recognitionBaseTask.setRecognitionCallback(callback);
				recognitionBaseTask.setRecongnitionParam(param);
				curFuture = executorService.submit(recognitionBaseTask);
			}else{
				MLog.i("url is empty");
				callbackError(1001,"url is empty", callback);
			}
			break;
		default :
			MLog.i("unkown recognition type");
			callbackError(1005,"unkown recognition type", callback);
			break;
		}
	}

	private void callbackError(final int errorCode,final String errorInfo,
			final RecognitionCallback callback) {
		// The param field is read when the posted runnable runs, not when it is posted, so a later
		// start may change which ext the error carries.
		handler.post(new Runnable(){

			@Override
			public void run() {
				if(callback != null){
					RecognitionError recognitionError = new RecognitionError();
					recognitionError.setErrorCode(errorCode);
					recognitionError.setErrorInfo(errorInfo);
					if(recongnitionParam != null){
						recognitionError.setExt(recongnitionParam.getExt());
					}
					callback.onError(recognitionError);
				}
			}
			
		});
	}

	@Override
	public void stopGenderRecongnition() {
		MLog.i("stopGenderRecongnition start");
		// The task field to detach is chosen by the type of the last started request; clearing its
		// callback stops a task that finishes after this point from reporting.
		if(recongnitionParam != null){
			switch(recongnitionParam.getRecognitionType()){
			case 0:
				if(recognitionTask != null){
					recognitionTask.setRecognitionCallback(null);
					recognitionTask = null;
				}
				break;
			case 1:
			case 2:
				if(recognitionBaseTask != null){
					recognitionBaseTask .setRecognitionCallback(null);
					recognitionBaseTask = null;
				}
				break;
			}
		}
		
		if(curFuture != null){
			// cancel(true) interrupts the worker thread, which the decode loop checks each round;
			// a future that has already finished is not affected.
			curFuture.cancel(true);
			curFuture = null;
		}

		MLog.i("stopGenderRecongnition finish");
	}
}
