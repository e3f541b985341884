/*
 * Single-method contract through which callers hand an implementer a Runnable.
 */
package kr.co.sysavan.ssgamelib;

public interface CommonGLQueueMessage
{
	void run(Runnable r);
}
