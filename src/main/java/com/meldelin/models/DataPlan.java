/*
 * Data plans keyed by a numeric code; parse maps code 2, and every unknown code, to Free.
 */
package com.meldelin.models;

public enum DataPlan {
    Free(2);

    private int plan = -1;
    DataPlan(int plan) {
        this.plan = plan;
    }

    public static DataPlan parse(int type){
        DataPlan plan = Free;
        switch (type) {
            case 2:
                plan = Free;
                break;
        }
        return plan;
    }

    public int planValue() {
        return plan;
    }
}
