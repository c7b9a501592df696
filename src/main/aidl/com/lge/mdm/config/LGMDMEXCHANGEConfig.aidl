package com.lge.mdm.config;

parcelable LGMDMEXCHANGEConfig;
