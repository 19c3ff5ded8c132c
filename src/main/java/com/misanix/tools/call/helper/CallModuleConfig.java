/*
 * Process-wide static settings; CallModuleHelper.init and updateSetting overwrite the defaults,
 * and callTimeout counts seconds.
 */
package com.misanix.tools.call.helper;

public abstract class CallModuleConfig {

    /**
     * 是否开启Log打印
     */
    public static boolean enableDebugLog = true;
    /**
     * 超时时长
     */
    public static int callTimeout = 60;

    /**
     * 铃声地址
     */
    public static String ringSoundUrl = "http://media.example/system/mp3/ring_tone.MP3";
    public static String callEndSoundUrl = "http://media.example/system/mp3/hangup_sound.MP3";


}
