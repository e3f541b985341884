package kr.co.sysavan.ssboard;

public class BoardDebug {
    // shows the page's commands (ssboard://) as toasts
    public static boolean enabled = false;
}
