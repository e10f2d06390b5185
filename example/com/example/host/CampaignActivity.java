package com.example.host;

import com.tortavik.lens.whatsapp.WhatsAppBaseActivity;

/** The app's campaign screen: the Lens library's messaging-link screen as an app subclasses it. */
public class CampaignActivity extends WhatsAppBaseActivity {
}
