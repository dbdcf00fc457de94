/*
 * Reads a MoboConfig from YAML text with SnakeYAML, using one Yaml instance built from the
 * constructor and representer passed in.
 */
package com.velledex.common.config;

import java.io.Reader;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class SnakeYamlConfigParser
implements MoboConfigParser
{
    private final Yaml snakeYamlParser;
    
    public SnakeYamlConfigParser(BaseConstructor snakeYamlCtor, Representer snakeYamlRepresenter)
    {
        super();
        
        snakeYamlParser = new Yaml(snakeYamlCtor, snakeYamlRepresenter);
    }
    
    public MoboConfig loadMoboConfig(Reader inReader)
    {
        // loadAs maps the whole YAML document onto a MoboConfig.
        return snakeYamlParser.loadAs(inReader, MoboConfig.class);
    }
}
