package sdk.internal.core.util;

/**
 * The util-package face of {@link sdk.internal.core.network.AsyncTaskBase}: the same task, with
 * Params as the last type argument and the background step named loadInBackground, as
 * QNBleApi's FileInitTask declares it.
 */
public abstract class AsyncTaskBase<T, Progress, Result, Params>
        extends sdk.internal.core.network.AsyncTaskBase<T, Params, Progress, Result> {

    protected AsyncTaskBase(T target) {
        super(target);
    }

    protected abstract Result loadInBackground(T target, Params... params);

    @Override
    protected final Result doInBackground(T target, Params... params) {
        return loadInBackground(target, params);
    }
}
