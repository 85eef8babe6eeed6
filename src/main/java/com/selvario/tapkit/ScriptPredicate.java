/*
 * Tests a Model.Script with MainActivity.isEmptyScript; other item types throw ClassCastException.
 */
package com.selvario.tapkit;

// lambda class
public final class ScriptPredicate implements java.util.function.Predicate {
    @Override
    public final boolean test(Object item) {
        return MainActivity.isEmptyScript((Model.Script) item);
    }
}
