/*
 * Builds a SnakeYAML-backed parser whose constructor and representer ignore unknown properties.
 */
package com.velledex.common.config;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

public class MoboConfigParserFactoryImpl implements MoboConfigParserFactory
{
	public MoboConfigParserFactoryImpl()
	{
	}

	@Override
	public MoboConfigParser create()
	{
		BaseConstructor constructor = new Constructor(new LoaderOptions());
		Representer representer = new Representer(new DumperOptions());

		// Skip missing properties in client
		constructor.getPropertyUtils().setSkipMissingProperties(true);
		// With skipping on, YAML keys that match no bean property are ignored instead of failing
		// the load, and the representer applies the same rule when writing.
		representer.getPropertyUtils().setSkipMissingProperties(true);

		// Send back the parser
		return new SnakeYamlConfigParser(constructor, representer);
	}
}
