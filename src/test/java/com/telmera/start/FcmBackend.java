package com.telmera.start;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Stand-in for the FCM backend, which can't be had here: the app's instance id answers with the
 * id and token made once for this instance, as FCM issues them once for an install.
 */
@Implements(FirebaseInstanceId.class)
public class FcmBackend {
    private final String id = UUID.randomUUID().toString();

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return id + ":fcm";
            }
        });
    }
}
