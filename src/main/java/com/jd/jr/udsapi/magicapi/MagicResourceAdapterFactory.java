/*
 * Looks up MagicResourceAdapter beans by route key and entity class name for
 * MagicResourceServiceAdapter.
 */
package com.jd.jr.udsapi.magicapi;

import com.jdjr.haiyi.route.AbstractSpringBootFactory;

import org.springframework.stereotype.Component;

@Component
public class MagicResourceAdapterFactory extends AbstractSpringBootFactory<MagicResourceAdapter> {

}
