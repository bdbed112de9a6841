package com.motorola.frictionless.writer.server;

import java.util.Map;

/**
 * What the new phone's server hands on to the service that runs it
 */
public interface WebServerListener {
    void updateHeader(String header);

    void updateProgress(int progress);

    void updateProgress(String category);

    int checkCapability(int readerCapability);

    void recreateWiFiGroup();

    void onCancel();

    void onComplete(Map<String, String> report);

    void onError(int error);

    void onInsufficientSpace();
}
