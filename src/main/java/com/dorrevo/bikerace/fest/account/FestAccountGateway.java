package com.dorrevo.bikerace.fest.account;

import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.PlayerProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Thin pass-through to the player profile: account lookups and Facebook linking both report back on
 * the delegate passed in.
 */
public class FestAccountGateway
{
    Map<String, String> cache = new HashMap<String, String>();

    public void requestAccount(String uid, PlayerProfile.PlayerInfoCallback requestDelegate)
    {
        FestManager.getInstance().getPlayerProfile().fetchPlayerInfo(uid, requestDelegate);
    }

    public void linkAccount(String uid, String securityToken, PlayerProfile.FacebookCallback requestDelegate)
    {
        FestManager.getInstance().getPlayerProfile().linkFacebook(uid, securityToken, requestDelegate);
    }
}
