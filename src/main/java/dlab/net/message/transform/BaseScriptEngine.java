/*
 * Lazily looks up a JavaScript engine and keeps it in a static field, so every instance returns
 * the same engine.
 */
package dlab.net.message.transform;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class BaseScriptEngine extends ScriptEngineManager {
	private static ScriptEngineManager manager;
	private static ScriptEngine engine;

	public BaseScriptEngine() {
		manager = new ScriptEngineManager();
	}
	
	/**
	 * Call only after an instance is constructed, because the constructor sets the static manager
	 * this lookup uses.
	 */
	public ScriptEngine getEngine(String scriptType) {
		if (engine == null) {
			engine = manager.getEngineByName("JavaScript");
		}
		return engine;	
	}
  
}
