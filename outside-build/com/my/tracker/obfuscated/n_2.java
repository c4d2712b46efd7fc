/*
 * Holds eleven collaborator objects and forwards each public call to them in a fixed order. Ten
 * are built with no arguments, and one (x) is built from the settings handed to the static
 * factory. The Context-taking and event-taking methods call every collaborator in turn. The
 * three-argument method passes the package list and the two flags to just three of them.
 */
package com.my.tracker.obfuscated;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public final  class n_2 {
    private final x b;
    private final b a = new b();
    private final j c = new j();
    private final p d = new p();
    private final u e = new u();
    private final f0 f = new f0();
    private final z g = new z();
    private final c h = new c();
    private final l i = new l();
    private final f j = new f();
    private final o k = new o();

    /**
     * Private, so instances come only from the static a(w0) factory.
     */
    private n_2(w0 settings) {
        this.b = new x(settings);
    }

    public static n_2 a(w0 settings) {
        return new n_2(settings);
    }

    public void a(Context context) {
        a.a(context);
        b.a(context);
        c.a(context);
        d.a(context);
        e.a(context);
        f.a(context);
        g.a(context);
        h.a(context);
        i.a(context);
        j.a(context);
        k.a(context);

    }

    public void a(n0 event, Context context) {
        a.a(event, context);
        b.a(event, context);
        c.a(event, context);
        d.a(event, context);
        e.a(event, context);
        f.a(event, context);
        g.a(event, context);
        h.a(event, context);
        // This collaborator takes the event through c(...), where every other collaborator uses
        // a(...).
        i.c(event, context);
        j.a(event, context);
        k.a(event, context);
    }

    /**
     * Each argument goes to a single collaborator: the list to h, the location flag to i and the
     * permission flag to g.
     */
    public void a(List<PackageInfo> list, boolean locationEnabled, boolean permissionGranted) {
        h.c(list);
        i.a(locationEnabled);
        g.a(permissionGranted);
    }

    public void b(Context context) {
        a.c(context);
        b.b(context);
        c.d(context);
        d.c(context);
        e.c(context);
        f.b(context);
        g.b(context);
        h.b(context);
        i.b(context);
        j.b(context);
        k.b(context);
    }
}
