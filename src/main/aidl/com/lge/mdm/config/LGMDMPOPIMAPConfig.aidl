package com.lge.mdm.config;

parcelable LGMDMPOPIMAPConfig;
