/*
 * Stand-in for the obfuscated library activity base under its second name: EditorActivity's
 * superclass, the same thing as d.o_2.
 */
package state;

public class BaseActivity extends d.o_2 {
}
