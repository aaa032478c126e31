/*
 * Program class run by the tests through the JPO mechanism. The constructor keeps its arguments,
 * and describe reports them together with the call's arguments and the user the context runs as.
 * Each static method returns one fact about the context, or the argument count, or throws for
 * error tests.
 */
package com.calnera.fcs;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

/** Programs (JPOs) that the tests run. */
public class TestPrograms {
    /**
     * Arguments given at construction; describe puts them first in its answer.
     */
    private final String[] init;

    public TestPrograms(Context context, String[] args) {
        init = args;
    }

    /** Its arguments, then the user the context runs programs as (asked through JPO.invoke). */
    public String describe(Context context, String[] args) throws MatrixException {
        // A real context has its user fetched through a nested JPO call to user, so init {a,b},
        // args {c} and user bob give "a,b/c/bob".
        String who = context == Context.NULL_CONTEXT ? "no context"
                : (String) JPO.invoke(context, TestPrograms.class.getName(), null, "user", null, String.class);
        return String.join(",", init) + "/" + String.join(",", args) + "/" + who;
    }

    public static String user(Context context, String[] args) {
        return context.getUser();
    }

    public static String session(Context context, String[] args) {
        return context.getSession().getSessionId();
    }

    public static Integer count(Context context, String[] args) {
        return args.length;
    }

    public static String fail(Context context, String[] args) {
        throw new IllegalStateException("boom");
    }
}
