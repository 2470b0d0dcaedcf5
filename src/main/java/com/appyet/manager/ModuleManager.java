/*
 * Turns the settings file's module array into Module objects, kept in file order, and looks them
 * up by id.
 */
package com.appyet.manager;

import com.appyet.data.Module;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ModuleManager {
	public final List<Module> modules = new ArrayList<Module>();

	public ModuleManager(JSONArray settings) {
		for (int i = 0; i < settings.length(); i++) {
			JSONObject json = settings.optJSONObject(i);
			Module module = new Module();
			// Missing fields fall back to the defaults of optLong and optString instead of
			// throwing.
			module.id = json.optLong("id");
			module.name = json.optString("name");
			module.type = json.optString("type");
			module.forumUrl = json.optString("forumUrl");
			module.forumId = json.optString("forumId");
			modules.add(module);
		}
	}

	public Module getModule(long moduleId) {
		// Linear search: with duplicate ids the first one in file order wins, and an unknown id
		// gives null.
		for (Module module : modules) {
			if (module.id == moduleId) {
				return module;
			}
		}
		return null;
	}
}
