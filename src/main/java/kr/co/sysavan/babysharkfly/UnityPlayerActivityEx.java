/*
 * Defines an empty subclass, so all behavior comes from UnityPlayerNativeActivity.
 */
package kr.co.sysavan.babysharkfly;

public class UnityPlayerActivityEx extends UnityPlayerNativeActivity {
}
