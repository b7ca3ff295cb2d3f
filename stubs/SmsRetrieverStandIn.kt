// Stand-in for Play services' SMS Retriever, which this host does not have: a Robolectric shadow of
// SmsRetriever, for the tests only. Its client starts SMS user consent as a device with Play
// services does, with a task that succeeds; the SMS itself then comes as Play services sends it, an
// SMS_RETRIEVED_ACTION broadcast. It reads no SMS of its own.
package com.torritia.stubs

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SmsRetriever::class)
class SmsRetrieverStandIn {
    private class Client(context: Context) : SmsRetrieverClient(context) {
        override fun startSmsRetriever(): Task<Void> = Tasks.forResult(null)

        override fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void> = Tasks.forResult(null)
    }

    companion object {
        @JvmStatic
        @Implementation
        fun getClient(activity: Activity): SmsRetrieverClient = Client(activity)
    }
}
