/*
 * Overrides ten superclass callbacks so that each one hands one com.f.a.a.b constant to the field
 * aa, and exposes aa through two binding methods. ATTACH, CREATE, CREATE_VIEW, START and RESUME
 * are handed over after the superclass call. PAUSE, STOP, DESTROY_VIEW, DESTROY and DETACH are
 * handed over before it, so the signal comes ahead of the superclass's own teardown work.
 */
package com.f.a.b.a;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.b.k;
import android.view.View;

import com.f.a.a.c;
import com.f.a.b_2;
import com.f.a.d;

public class b extends k {

    private final a.i.a_2<com.f.a.a.b> aa = a.i.a_2.d();

    /**
     * 绑定到指定的生命周期点上
     */
    public final <T> b_2<T> a(com.f.a.a.b event) {
        return d.a(aa, event);
    }

    /**
     * 绑定到组件的生命周期上
     */
    public final <T> b_2<T> P() {
        // Where the activity version passes its field to c.a, this one passes aa to c.b.
        return c.b(aa);
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        aa.a(com.f.a.a.b.ATTACH);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        aa.a(com.f.a.a.b.CREATE);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        aa.a(com.f.a.a.b.CREATE_VIEW);
    }

    @Override
    public void i_() {
        super.i_();
        aa.a(com.f.a.a.b.START);
    }

    @Override
    public void h_() {
        super.h_();
        aa.a(com.f.a.a.b.RESUME);
    }

    @Override
    public void m() {
        aa.a(com.f.a.a.b.PAUSE);
        super.m();
    }

    @Override
    public void n() {
        aa.a(com.f.a.a.b.STOP);
        super.n();
    }

    @Override
    public void o() {
        aa.a(com.f.a.a.b.DESTROY_VIEW);
        super.o();
    }

    @Override
    public void p() {
        aa.a(com.f.a.a.b.DESTROY);
        super.p();
    }

    @Override
    public void r() {
        aa.a(com.f.a.a.b.DETACH);
        super.r();
    }
}
