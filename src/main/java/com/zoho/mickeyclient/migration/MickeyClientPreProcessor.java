/*
 * Plugs into migration pre-processing, relying solely on inherited default behaviour.
 */
package com.zoho.mickeyclient.migration;

import com.adventnet.persistence.DefaultPreProcessor;

public class MickeyClientPreProcessor extends DefaultPreProcessor {}
