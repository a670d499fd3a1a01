package com.netease.gamebox;

import a.b_2;
import a.g_2;

public class RxTransformers {
    /**
     * Returns a new transformer that chains source.a(...) then .b(...) and keeps the element type
     * T.
     */
    public static <T> b_2.c<T, T> schedulersTransformer() {
        return new b_2.c<T, T>() {
            @Override
            public b_2<T> a(b_2<T> source) {
                return source.a(a.a.b.a_2.a()).b(a.h.a_2.a());
            }
        };
    }

    /**
     * Subclasses must implement handleNext. Error and completion handling default to doing
     * nothing.
     */
    public static abstract class SimpleSubscriber<T> extends g_2<T> {
        protected abstract void handleNext(T item);

        protected void handleError(Throwable e) {

        }

        protected void handleComplete() {

        }

        @Override
        public void j_() {
            handleComplete();
        }

        @Override
        public void b() {

        }

        @Override
        public void a(Throwable e) {
            handleError(e);
        }

        @Override
        public void a(T t) {
            handleNext(t);
        }
    }
}
