/*
 * Voice-recording call whose VoiceRecordResult FetchBaseCaller turns into JSON for the page.
 */
package com.garsadex.pocket.webapp.caller;

/**
 * 录音的调用
 */
public class VoiceCaller extends FetchBaseCaller {

    /**
     * 录好的语音：文件 key 与时长
     */
    public static class VoiceRecordResult {
        public String fileKey;
        public long length;
    }
}
