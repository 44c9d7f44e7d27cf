/*
 * Built with create()...builder(), which sets the mode, fileId, gender flag and ext1. filePath and
 * fileId can also be changed later through their setters. VoiceRecordTask reads this object in
 * onStart and onStop, so changes made while a recording is running can reach that recording.
 */
package com.quadatra.voice.lib.model;

/**
 * A voice recording: mode 1 records the file, 2 also uploads it, 3 also has it recognised as
 * text. fileId names the upload, filePath the .amr file; genderRecognitionFlag classifies the
 * speaker's gender while recording. ext1 is handed back in the VoiceFileInfo.
 */
public class RecordParam {

    /**
     * Defaults to 1, so a param built without setMode only records.
     */
    private int mode = 1;
    private String fileId;
    /**
     * The Builder never sets it; it is set through setFilePath.
     */
    private String filePath;
    private boolean genderRecognitionFlag;
    private String ext1;

    public static Builder create() {
        return new Builder();
    }

    public int getMode() {
        return mode;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isGenderRecognitionFlag() {
        return genderRecognitionFlag;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public static class Builder {
        private RecordParam param = new RecordParam();

        /**
         * No range check: VoiceRecordTask uploads for any value of 2 or more and recognises only
         * for exactly 3.
         */
        public Builder setMode(int mode) {
            param.mode = mode;
            return this;
        }

        public Builder setFileId(String fileId) {
            param.fileId = fileId;
            return this;
        }

        public Builder setGenderRecognitionFlag(boolean flag) {
            param.genderRecognitionFlag = flag;
            return this;
        }

        public Builder setExt1(String ext1) {
            param.ext1 = ext1;
            return this;
        }

        /**
         * Returns the same instance each time, so Builder calls made after this still change the
         * param already returned.
         */
        public RecordParam builder() {
            return param;
        }
    }
}
