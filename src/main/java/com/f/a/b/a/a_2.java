/*
 * Overrides the Android activity lifecycle callbacks so that each one hands a matching
 * com.f.a.a.a_2 constant to the field m_3, and exposes m_3 through the two binding methods.
 * CREATE, START and RESUME are handed over after the superclass callback has run. PAUSE, STOP and
 * DESTROY are handed over before it.
 */
package com.f.a.b.a;

import android.os.Bundle;
import android.support.v7.a.e;

import com.f.a.a.c;
import com.f.a.b_2;
import com.f.a.d;

/**
 * 处理生命周期的Activity
 */
public class a_2 extends e {

    /**
     * A single instance per activity: every lifecycle override below writes to it, and both
     * binding methods read it.
     */
    private final a.i.a_2<com.f.a.a.a_2> m_3 = a.i.a_2.d();

    /**
     * 绑定到指定的生命周期点上
     */
    public final <T> b_2<T> a(com.f.a.a.a_2 event) {
        return d.a(m_3, event);
    }

    /**
     * 绑定到组件的生命周期上
     */
    public final <T> b_2<T> u() {
        return c.a(m_3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_3.a(com.f.a.a.a_2.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        m_3.a(com.f.a.a.a_2.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_3.a(com.f.a.a.a_2.RESUME);
    }

    @Override
    protected void onPause() {
        m_3.a(com.f.a.a.a_2.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        m_3.a(com.f.a.a.a_2.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        m_3.a(com.f.a.a.a_2.DESTROY);
        super.onDestroy();
    }

}
