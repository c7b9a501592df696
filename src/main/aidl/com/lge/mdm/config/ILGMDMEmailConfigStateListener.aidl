package com.lge.mdm.config;

import com.lge.mdm.config.LGMDMEXCHANGEConfig;
import com.lge.mdm.config.LGMDMEmailCertConfig;
import com.lge.mdm.config.LGMDMPOPIMAPConfig;

/**
 * Callbacks of the MDM service for e-mail configuration events. LGMDMEmailConfigStateListener
 * implements the stub and hands each call on to its handler.
 */
interface ILGMDMEmailConfigStateListener {
    void onAddPOPIMAPConfig(in LGMDMPOPIMAPConfig admin);
    void onModifyPOPIMAPConfig(in LGMDMPOPIMAPConfig admin);
    void onDeletePOPIMAPConfig(String domain);
    void onDeletePOPIMAPConfigInternal(in LGMDMPOPIMAPConfig popimap);
    void onAddEXCHANGEConfig(in LGMDMEXCHANGEConfig admin);
    void onModifyEXCHANGEConfig(in LGMDMEXCHANGEConfig admin);
    void onDeleteEXCHANGEConfig(String domain);
    void onDeleteEXCHANGEConfigInternal(in LGMDMEXCHANGEConfig popimap);
    void onAddEmailCertConfig(in LGMDMEmailCertConfig mEmailConfig);
    void onDeleteEmailCertConfig(String sEmailCertID);
}
