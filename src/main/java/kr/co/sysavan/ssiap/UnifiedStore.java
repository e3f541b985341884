/*
 * A store type that behaves exactly like GoogleStoreV3.
 */
package kr.co.sysavan.ssiap;

public class UnifiedStore extends GoogleStoreV3 {
}
