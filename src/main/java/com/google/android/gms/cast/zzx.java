package com.google.android.gms.cast;

// Stops the service if it has not been started by the time this runs
final class zzx implements Runnable {
    private final CastRemoteDisplayLocalService zzco;

  zzx(CastRemoteDisplayLocalService service) {
      this.zzco = service;
  }

  @Override
  public final void run() {
    CastRemoteDisplayLocalService service = this.zzco;
    boolean started = service.zzcj;
      CastRemoteDisplayLocalService.access$50400(service,
          new StringBuilder(59).append("onCreate after delay. The local service been started: ").append(started)
          .toString());
    // The flag is read again here, so the decision uses its current value rather than the logged
    // one.
    if (!this.zzco.zzcj) {
        this.zzco.zze("The local service has not been been started, stopping it");
      this.zzco.stopSelf();
    }
  }
}
