package com.tortavik.lens.helpers.events

import org.json.JSONObject

/** An update for the host app (status and message), posted on the EventBus. */
class LensWombatUpdateEvent(val json: JSONObject)
