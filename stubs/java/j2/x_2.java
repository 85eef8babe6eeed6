/*
 * Stand-in for an obfuscated library marker interface; NetDoneCallback implements it and no member
 * of it is called.
 */
package j2;

public interface x_2 {
}
