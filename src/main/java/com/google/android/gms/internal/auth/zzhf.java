package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

// Reads and writes double and float values through their raw long and int bit patterns.
final class zzhf extends zzhh {
    zzhf(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final double zza(Object obj, long offset) {
        // The long read at this offset is reinterpreted bit for bit, so any non-NaN double written
        // by zzd reads back unchanged.
        return Double.longBitsToDouble(zzj(obj, offset));
    }

    @Override
    public final float zzb(Object obj, long offset) {
        return Float.intBitsToFloat(zzi(obj, offset));
    }

    @Override
    public final void zzc(Object obj, long offset, boolean value) {
        if (zzhi.zza) {
            zzhi.access$3700(obj, offset, value);
        } else {
            zzhi.access$4000(obj, offset, value);
        }
    }

    @Override
    public final void zzd(Object obj, long offset, double value) {
        // doubleToLongBits turns every NaN into one canonical pattern, so NaN payloads are not
        // kept.
        zzn(obj, offset, Double.doubleToLongBits(value));
    }

    @Override
    public final void zze(Object obj, long offset, float value) {
        // floatToIntBits does the same for floats.
        zzm(obj, offset, Float.floatToIntBits(value));
    }

    @Override
    public final boolean zzf(Object obj, long offset) {
        if (zzhi.zza) {
            return zzhi.zzq(obj, offset);
        }
        return zzhi.zzr(obj, offset);
    }
}
