package com.lanretro.android.wifisecurity;

public final class R$integer
{
    public static final int abc_config_activityDefaultDur;
    public static final int abc_config_activityShortDur;
    public static final int abc_max_action_buttons;
    public static final int google_play_services_version = 2131492867;

    /**
     * Because these are assigned here rather than inline, callers read them at run time.
     */
    static
    {
        abc_max_action_buttons = 2131492864;
        abc_config_activityDefaultDur = 2131492865;
        abc_config_activityShortDur = 2131492866;
    }
}
