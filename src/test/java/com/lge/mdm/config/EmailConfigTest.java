/*
 * Checks that the three email configuration types keep every set field, and the initial values of
 * unset ones, through a parcel, and that toString never shows a password. It also sends a POP/IMAP
 * config through an ILGMDMEmailConfigStateListener proxy and checks that the listener's hooks
 * receive a fresh copy on the main looper thread. The round trip helper comes from AppStateTest.
 */
package com.lge.mdm.config;

import static com.lge.mdm.config.AppStateTest.roundTrip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailConfigTest {
    /**
     * A fixed admin component, compared after the parcel round trip to show that the admin field
     * is carried.
     */
    static final ComponentName ADMIN = new ComponentName("com.example.mdm", "com.example.mdm.Admin");

    @Test
    public void exchangeConfigSurvivesParcelAndHidesPassword() {
        LGMDMEXCHANGEConfig config = new LGMDMEXCHANGEConfig();
        config.name = "work";
        config.domain = "example.com";
        config.userName = "kim";
        config.password = "s3cret-pw";
        config.maxAttachmentSize = 2048;
        config.TasksSyncronization = false;
        config.allowSMIMESoftCerts = false;
        config.admin = ADMIN;

        LGMDMEXCHANGEConfig copy = roundTrip(config, LGMDMEXCHANGEConfig.CREATOR);

        assertEquals("work", copy.name);
        assertEquals("example.com", copy.domain);
        assertEquals("s3cret-pw", copy.password);
        assertEquals(2048, copy.maxAttachmentSize);
        // Fields the test never set keep their initial values through the parcel: the secure type
        // is 4 and e-mail sync stays true.
        assertEquals(4, copy.EXCHGSecureType);
        assertFalse(copy.TasksSyncronization);
        assertTrue(copy.EmailSyncronization);
        assertFalse(copy.allowSMIMESoftCerts);
        assertEquals(ADMIN, copy.admin);
        // The password travels in the parcel but is left out of the text form, while the user name
        // still appears after 'userName : '.
        assertFalse(copy.toString().contains("s3cret-pw"));
        assertTrue(copy.toString().contains("userName : kim"));
    }

    @Test
    public void popImapConfigSurvivesParcelAndHidesPasswords() {
        LGMDMPOPIMAPConfig config = new LGMDMPOPIMAPConfig();
        config.name = "home";
        config.accountType = 2;
        config.POPIMAPpassword = "pop-pw";
        config.SMTPPassword = "smtp-pw";
        config.SMTPpasswordAuthentication = false;
        config.requireSignedSMIMEMessages = true;

        LGMDMPOPIMAPConfig copy = roundTrip(config, LGMDMPOPIMAPConfig.CREATOR);

        assertEquals("home", copy.name);
        assertEquals(2, copy.accountType);
        assertEquals("pop-pw", copy.POPIMAPpassword);
        assertEquals("smtp-pw", copy.SMTPPassword);
        assertEquals(15, copy.retrieveInterval);
        assertFalse(copy.SMTPpasswordAuthentication);
        assertTrue(copy.requireSignedSMIMEMessages);
        assertTrue(copy.attachmentsEnabled);
        // An admin that was never set comes back as null, so the parcel also carries a missing
        // component.
        assertEquals(null, copy.admin);
        assertFalse(copy.toString().contains("pop-pw"));
        assertFalse(copy.toString().contains("smtp-pw"));
    }

    @Test
    public void emailCertConfigSurvivesParcelAndHidesPassword() {
        LGMDMEmailCertConfig config = new LGMDMEmailCertConfig();
        config.sEmailCertID = "cert-1";
        config.sEmailCertPW = "cert-pw";
        config.mEmailCertData = new byte[]{1, 2, 3};
        config.admin = ADMIN;

        LGMDMEmailCertConfig copy = roundTrip(config, LGMDMEmailCertConfig.CREATOR);

        assertEquals("cert-1", copy.sEmailCertID);
        assertEquals("cert-pw", copy.sEmailCertPW);
        assertArrayEquals(new byte[]{1, 2, 3}, copy.mEmailCertData);
        assertEquals(ADMIN, copy.admin);
        assertFalse(copy.toString().contains("cert-pw"));
        // For the certificate password, toString reports only that one exists.
        assertTrue(copy.toString().contains("sEmailCertPW : existed"));
    }

    @Test
    public void popImapConfigReachesHookThroughBinder() throws RemoteException {
        List<LGMDMPOPIMAPConfig> added = new ArrayList<>();
        List<LGMDMPOPIMAPConfig> deleted = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        LGMDMEmailConfigStateListener listener = new LGMDMEmailConfigStateListener() {
            @Override
            public boolean onAddPOPIMAPConfig(LGMDMPOPIMAPConfig popimap) {
                added.add(popimap);
                threads.add(Thread.currentThread());
                return true;
            }

            @Override
            public boolean onDeletePOPIMAPConfig(LGMDMPOPIMAPConfig popimap) {
                deleted.add(popimap);
                return true;
            }
        };
        // The MDM side holds only a binder: every call is parceled and goes through transact.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands each transaction unchanged to the listener's callback binder, so the
                // proxy's parcel goes through the real Stub dispatch.
                return listener.callback.asBinder().transact(code, data, reply, flags);
            }
        };
        // A plain Binder has no attached local interface, so asInterface returns a proxy and every
        // call on mdm is marshalled.
        ILGMDMEmailConfigStateListener mdm = ILGMDMEmailConfigStateListener.Stub.asInterface(remote);
        LGMDMPOPIMAPConfig config = new LGMDMPOPIMAPConfig();
        config.name = "home";
        config.userEmail = "kim@example.com";

        mdm.onAddPOPIMAPConfig(config);
        // The delete is sent through the Internal binder method, yet it lands in
        // onDeletePOPIMAPConfig.
        mdm.onDeletePOPIMAPConfigInternal(config);
        // Runs any work the callback left queued on the main looper before the lists are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, added.size());
        // The hook receives an object read back from the transaction, not the caller's instance.
        assertNotSame(config, added.get(0));
        assertEquals("kim@example.com", added.get(0).userEmail);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertEquals("home", deleted.get(0).name);
        // The listener keeps the hook's true answer in returnVal.
        assertTrue(listener.returnVal);
    }
}
