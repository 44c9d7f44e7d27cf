/*
 * Logs one streaming speech-recognition API response under a caller-given tag and reports whether
 * the stream is finished. print switches on the response type and logs the id, plus the recognized
 * words formatted by parseWords for middle and final results. It returns true only for the
 * last-type response or when an error number is present and nonzero.
 */
package com.quadatra.voice.lib.common.baiduAsrV2;

import com.lib.commonlib.utils.MLog;

import java.util.logging.Logger;

public class ResponsePrinter {
    private static final Logger logger = Logger.getLogger("main");

    /**
     * An unknown type throws RuntimeException before the error check runs. For example, a final
     * result with err_no 0 returns false, while a heartbeat carrying err_no 5 returns true.
     */
    public static boolean print(StreamApi.APIResponse response,String logTag) {
        boolean end = false;
        String id = response.getId();
        switch (response.getType()) {
            case API_RESP_TYPE_HEART:
                MLog.i("["+logTag+"]"+"recv heart; id:" + id);
                end = false;
                break;
            case API_RESP_TYPE_MIDDLE:
                MLog.i("["+logTag+"]"+"recv middle res:" + parseWords(response.getResult()) + "; id:" + id);
                end=false;
                break;
            case API_RESP_TYPE_RES:
                MLog.i("["+logTag+"]"+"recv final res:" + parseWords(response.getResult()) + "; id:" + id);
                end=false;
                break;
            // Third-type responses are neither logged nor treated as the end of the stream.
            case API_RESP_TYPE_THIRD:

                end = false;
                break;
            case API_RESP_TYPE_LAST:
                MLog.i("["+logTag+"]"+"recv last; id:" + id);
                end = true;
                break;
            default:
                throw new RuntimeException("type unknown:" + response.getType());
        }
        // The error check applies to every known type, so an error can end the stream even on a
        // middle result. A present err_no of 0 counts as no error.
        if (response.hasErrNo() && response.getErrNo() != 0) {
            MLog.i("["+logTag+"]"+" asr error, err_no: " + response.getErrNo() + "; err_msg: " + response.getErrMsg() + " ; id:" + id);
            end = true;
        }

        return end;
    }

    /**
     * Builds a compact string of both word lists. For example, words a and b with no uncertain
     * words give word:["a";"b"];uncertain_word:[].
     */
    private static String parseWords(StreamApi.ASRResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append("word:[");

        for (int index = 0; index < result.getWordCount(); ++index) {
            if (index > 0) {
                sb.append(";");
            }
            sb.append("\"");
            sb.append(result.getWord(index));
            sb.append("\"");
        }

        sb.append("];uncertain_word:[");

        for (int index = 0; index < result.getUncertainWordCount(); ++index) {
            if (index > 0) {
                sb.append(";");
            }
            sb.append("\"");
            sb.append(result.getUncertainWord(index));
            sb.append("\"");
        }
        sb.append("]");
        return sb.toString();
    }
}
