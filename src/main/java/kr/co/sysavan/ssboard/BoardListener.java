/*
 * Callback for the board page, told when the page closes.
 */
package kr.co.sysavan.ssboard;

public interface BoardListener {
    public void onClose();
}
