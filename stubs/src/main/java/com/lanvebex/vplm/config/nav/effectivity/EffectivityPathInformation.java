// Stand-in for the platform: the results of an effectivity computation.
package com.lanvebex.vplm.config.nav.effectivity;

public class EffectivityPathInformation {

    public enum CfgEffectivityIntersectionCalculusResult { Succeeded, Failed }

    public enum CfgEffectivityValidity { Valid, Invalid }
}
