// Stand-in for Espressif's EspTouch library, which no registry here serves: see EsptouchTask.
package com.espressif.iot.esptouch;

public interface IEsptouchResult {

    boolean isSuc();

    boolean isCancelled();

    String getBssid();
}
