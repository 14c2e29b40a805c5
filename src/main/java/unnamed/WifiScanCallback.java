package unnamed;

/** Receives the results of a Wi-Fi scan. */
public interface WifiScanCallback {
}
