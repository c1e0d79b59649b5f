package dev.sytavex.player.shared;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

// The Fence's bound service, as the Shell calls it (FenceService implements it).
interface IFence {
    Bundle status();
    Bundle resolve(String host);
    ParcelFileDescriptor open(in byte[] address, int port, int timeoutMs, out String[] error);
}
