package oracle.rat.tfa.tnt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Groups statistics by name into one StatisticalSummary each.
 */
public class StatisticalTotals {

    private HashMap totals = new HashMap();

    /**
     * @param statistics the Statistic instances in the order they were measured
     */
    public StatisticalTotals(ArrayList statistics) {
        for (int i = 0; i < statistics.size(); i++) {
            Statistic statistic = (Statistic) statistics.get(i);
            StatisticalSummary summary = (StatisticalSummary) totals.get(statistic.getName());
            if (summary == null) {
                summary = new StatisticalSummary(statistic.getName());
                totals.put(statistic.getName(), summary);
            }
            summary.add(statistic);
        }
    }

    /**
     * @return statistic name to its StatisticalSummary
     */
    public Map getTotals() {
        return totals;
    }
}
