// Stand-in for the platform: intersects the effectivities of occurrences with a configuration filter.
package com.lanvebex.vplm.config.nav.interfaces.services;

import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityIntersectionCalculusResult;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation.CfgEffectivityValidity;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public interface IConfigEffectivitiesIntersectionsServices {

    class CfgPathElement {
        private final String id;

        public CfgPathElement(String id) { this.id = id; }

        public String getId() { return id; }
    }

    class CfgOccurenceAndFilterIntersectionReport {
        private final List<List<CfgPathElement>> paths = new ArrayList<>();
        private String filterCompiledForm = "";
        private CfgEffectivityIntersectionCalculusResult calculsResult;
        private List<CfgEffectivityValidity> statusForOccurenceList;

        public void addPath(List<CfgPathElement> path) { paths.add(path); }

        public List<List<CfgPathElement>> getPaths() { return paths; }

        public void set_FilterCompiledForm(String form) { filterCompiledForm = form; }

        public String get_FilterCompiledForm() { return filterCompiledForm; }

        public CfgEffectivityIntersectionCalculusResult get_CalculsResult() { return calculsResult; }

        public void set_CalculsResult(CfgEffectivityIntersectionCalculusResult result) { calculsResult = result; }

        public List<CfgEffectivityValidity> get_statusForOccurenceList() { return statusForOccurenceList; }

        public void set_statusForOccurenceList(List<CfgEffectivityValidity> list) { statusForOccurenceList = list; }
    }

    CfgOccurenceAndFilterIntersectionReport computeIntersectionsWithFilter(Context context,
            CfgOccurenceAndFilterIntersectionReport report, boolean withDetails, boolean withCache) throws Exception;
}
