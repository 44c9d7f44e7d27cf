/*
 * Holds the settings for one recognition request and turns them into a request URL and a flat JSON
 * parameter string. The setters fill in appid, keys, task id, format and ids, and getUrl and
 * toParamJson read the fields afterwards. The setters must therefore run first for their values to
 * appear in the output.
 */
package com.quadatra.voice.lib.common.baidu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Config {
    private String cuid = "21514t23f4"; //user id
    private int appid;
    private String apikey;
    private String secretkey;
    private String format = "pcm";
    private int taskId;
    private String requestId = "abc";
    private int sampleRate = 16000;
    /**
     * Returned by both getTruncDataSize and getTrunkDataSize, and no setter changes it.
     */
    private int trunkDataSize = 320 ;
    private String url = "https://vop.baidu.com/open/asr";

    public void setCuid(String cuid){
        this.cuid = cuid;
    }
    public void setTaskId(int taskId){
        this.taskId = taskId;
    }
    public void setFormat(String format){
        this.format = format;
    }
    public void setAppid(int appid){
        this.appid = appid;
    }
    public void setApikey(String apikey){
        this.apikey = apikey;
    }
    public void setSecretkey(String secretkey){
        this.secretkey = secretkey;
    }

    public int getTruncDataSize(){
        return this.trunkDataSize;
    }
    /**
     * Appends the URL-encoded requestId as the id query parameter, so the default "abc" gives url
     * + "?id=abc". If encoding throws, the stack trace is printed and null is returned.
     */
    public String getUrl(){
        String url1=null;
        try {
            url1 = this.url+"?id="+ URLEncoder.encode(this.requestId,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.out.println("url1:"+url1);
        return url1;
    }
    /**
     * Builds the JSON by hand in the LinkedHashMap's insertion order. Strings are wrapped in
     * quotes and ints are written bare, so an appid of 123 gives "appid":123. apikey and secretkey
     * must be set first, because a null value reaches value.toString() and throws.
     */
    public String toParamJson(){
        Map<String,Object> args = new LinkedHashMap<>();
        args.put("appid", this.appid);
        args.put("apikey", this.apikey);
        args.put("secretkey", this.secretkey);
        args.put("format", this.format);
        args.put("task_id", this.taskId);
        args.put("sample_rate", this.sampleRate);
        args.put("cuid", this.cuid);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        for(Map.Entry<String,Object> entry:args.entrySet()){
            String key = entry.getKey();
            Object value = entry.getValue();

            stringBuilder.append("\"").append(key).append("\"").append(":");
            if(value instanceof String){
                stringBuilder.append("\"");
            }
            stringBuilder.append(value.toString());
            if(value instanceof String){
                stringBuilder.append("\"");
            }
            stringBuilder.append(",");
        }
        // Every entry adds a trailing comma, and the map always holds seven entries, so the last
        // character here is a comma.
        stringBuilder.delete(stringBuilder.length()-1,stringBuilder.length()); //删除最后一个逗号
        stringBuilder.append("}");
        System.out.println(stringBuilder.toString());
        return stringBuilder.toString();
    }
    public void setRequestId(String requestId){
        this.requestId = requestId;
    }
    public String getCuid(){
        return this.cuid;
    }
    public int getTaskId(){
        return this.taskId;
    }
    public String getFormat(){
        return this.format;
    }
    public int getAppid(){
        return this.appid;
    }
    public String getApikey(){
        return this.apikey;
    }
    public String getSecretkey(){
        return this.secretkey;
    }
    public String getRequestId(){
        return this.requestId;
    }
    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getTrunkDataSize() {
        return this.trunkDataSize;
    }
}
