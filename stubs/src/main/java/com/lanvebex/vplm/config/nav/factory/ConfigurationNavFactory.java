// Stand-in for the platform: an occurrence is Valid when each of its element ids exists and the attribute effectivity of
// each connection among them, where set, appears in the filter's compiled form; else Invalid.
package com.lanvebex.vplm.config.nav.factory;

import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityIntersectionCalculusResult;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityValidity;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;

import java.util.ArrayList;
import java.util.List;

import matrix.db.StandInDb;

public class ConfigurationNavFactory {

    public IConfigEffectivitiesIntersectionsServices getConfigEffectivitiesIntersectionsServices() {
        return (context, report, withDetails, withCache) -> {
            List<CfgEffectivityValidity> statuses = new ArrayList<>();
            for (List<IConfigEffectivitiesIntersectionsServices.CfgPathElement> path : report.getPaths()) {
                boolean valid = true;
                for (IConfigEffectivitiesIntersectionsServices.CfgPathElement element : path) {
                    StandInDb.Item connection = StandInDb.connection(element.getId());
                    if (connection == null) { valid &= StandInDb.object(element.getId()) != null; continue; }
                    String effectivity = connection.attributes.getOrDefault("effectivity", "");
                    valid &= effectivity.isEmpty() || report.get_FilterCompiledForm().contains(effectivity);
                }
                statuses.add(valid ? CfgEffectivityValidity.Valid : CfgEffectivityValidity.Invalid);
            }
            report.set_CalculsResult(CfgEffectivityIntersectionCalculusResult.Succeeded);
            report.set_statusForOccurenceList(statuses);
            return report;
        };
    }
}
