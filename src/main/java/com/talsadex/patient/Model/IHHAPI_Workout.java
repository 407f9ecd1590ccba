/*
 * One workout of an exercise set: when it started and finished, the exercises done in it and the
 * measures reported for it. A new workout starts now, with no exercises done.
 */
package com.talsadex.patient.Model;

import com.talsadex.patient.Model.Common.BaseModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;

public class IHHAPI_Workout extends BaseModel {
    private String objectId;
    private Date started;
    private Date finished;
    private String[] exerciseIds;
    private ArrayList<IHHAPI_WorkoutMeasure> measures;

    public IHHAPI_Workout() {
        this.started = new Date();
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getStarted() {
        return started;
    }

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public String[] getExerciseIds() {
        return exerciseIds;
    }

    public void setExerciseIds(String[] exerciseIds) {
        this.exerciseIds = exerciseIds;
    }

    public ArrayList<IHHAPI_WorkoutMeasure> getMeasures() {
        return measures;
    }

    public void setMeasures(ArrayList<IHHAPI_WorkoutMeasure> measures) {
        this.measures = measures;
    }

    /**
     * Merges a local copy of this workout, whose upload met a conflict, into this server copy:
     * the exercises done become the union of both, a measure of the local copy replaces the one
     * with the same id here, and the local finish time is taken when this copy has none.
     */
    public void combineWithWorkout(IHHAPI_Workout workout) {
        if (workout == null) {
            return;
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (exerciseIds != null) {
            ids.addAll(Arrays.asList(exerciseIds));
        }
        if (workout.getExerciseIds() != null) {
            ids.addAll(Arrays.asList(workout.getExerciseIds()));
        }
        exerciseIds = ids.toArray(new String[ids.size()]);

        if (workout.getMeasures() != null) {
            ArrayList<IHHAPI_WorkoutMeasure> combined = new ArrayList<>();
            if (measures != null) {
                combined.addAll(measures);
            }
            for (IHHAPI_WorkoutMeasure localMeasure : workout.getMeasures()) {
                for (int i = combined.size() - 1; i >= 0; i--) {
                    String id = combined.get(i).getObjectId();
                    if (id != null && id.equals(localMeasure.getObjectId())) {
                        combined.remove(i);
                    }
                }
                combined.add(localMeasure);
            }
            measures = combined;
        }

        if (finished == null) {
            finished = workout.getFinished();
        }
    }
}
