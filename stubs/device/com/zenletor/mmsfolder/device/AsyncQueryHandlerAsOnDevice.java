// Part of the Robolectric host, not of the app: Robolectric's own shadow of AsyncQueryHandler runs
// each operation and its callback at once on the calling thread, where a device runs the
// operation on a worker thread and the callback on the handler's thread. This shadow implements
// nothing, so the framework's AsyncQueryHandler runs as it does on a device. It is named in
// src/test/resources/robolectric.properties.
package com.zenletor.mmsfolder.device;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

@Implements(AsyncQueryHandler.class)
public class AsyncQueryHandlerAsOnDevice {
}
