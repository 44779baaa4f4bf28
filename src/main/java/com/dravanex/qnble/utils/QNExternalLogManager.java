package com.dravanex.qnble.utils;

/**
 * Holds the app's external log listener. QNLogUtils reads it for every line, from any thread.
 */
public final class QNExternalLogManager {
    private static final QNExternalLogManager INSTANCE = new QNExternalLogManager();

    private volatile QNExternalLogListener qnExternalLogListener;

    private QNExternalLogManager() {
    }

    public static QNExternalLogManager getInstance() {
        return INSTANCE;
    }

    public void setQnExternalLogListener(QNExternalLogListener listener) {
        qnExternalLogListener = listener;
    }

    public QNExternalLogListener getQnExternalLogListener() {
        return qnExternalLogListener;
    }
}
