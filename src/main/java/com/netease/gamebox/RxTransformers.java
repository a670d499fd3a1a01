package com.netease.gamebox;

import rx.Observable;
import rx.Subscriber;

public class RxTransformers {
    /**
     * Returns a new transformer that delivers on the main thread and subscribes on the io
     * scheduler, keeping the element type T.
     */
    public static <T> Observable.Transformer<T, T> schedulersTransformer() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> source) {
                return source.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(rx.schedulers.Schedulers.io());
            }
        };
    }

    /**
     * Subclasses must implement handleNext. handleStart runs when the subscription starts, before
     * any item; it and error handling default to doing nothing.
     */
    public static abstract class SimpleSubscriber<T> extends Subscriber<T> {
        protected abstract void handleNext(T item);

        protected void handleError(Throwable e) {

        }

        protected void handleStart() {

        }

        @Override
        public void onStart() {
            handleStart();
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            handleError(e);
        }

        @Override
        public void onNext(T t) {
            handleNext(t);
        }
    }
}
