/*
 * Maps one argument through a static call chosen by kind: 0 passes a RoomContinuation to
 * WorkSpecDao_Impl.x, 1 a Byte to toHexByte, 2 a File to parentFileOf, and any other kind a Result
 * to WebChromeClientImpl.f.
 */
package androidx.work.impl.model;

import functions.ResultMapper;

import com.galrafen.kingcinema.app.KcDeviceScopeIdentity;
import com.galrafen.kingcinema.app.KcDownloadStorage;

import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi;

import core.Result;

import database.RoomContinuation;

import java.io.File;

public final class WorkSpecOrWebChromeQuery implements ResultMapper {
    public final int kind;

    public WorkSpecOrWebChromeQuery(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        // Every branch casts without a check, so an input whose type does not match the kind
        // throws ClassCastException.
        switch (this.kind) {
            default: {
                return WebChromeClientProxyApi.WebChromeClientImpl.f((Result)input);
            }
            case 2: {
                File file = (File)input;
                return KcDownloadStorage.parentFileOf(file);
            }
            case 1: {
                return KcDeviceScopeIdentity.toHexByte((Byte)input);
            }
            // The empty case 0 exits the switch, so the code after it runs for kind 0 alone.
            case 0: 
        }
        RoomContinuation roomContinuation = (RoomContinuation)input;
        return WorkSpecDao_Impl.x(roomContinuation);
    }
}
