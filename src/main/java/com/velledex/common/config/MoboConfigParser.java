/*
 * Turns configuration text read from a Reader into a populated MoboConfig.
 */
package com.velledex.common.config;

import java.io.Reader;

public interface MoboConfigParser {
  MoboConfig loadMoboConfig(Reader reader);
}
