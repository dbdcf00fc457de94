/*
 * Base task: a task name fixed at construction plus an ordered, growable list of instructions.
 */
package com.velverex.agent.messaging.model;

import java.util.ArrayList;
import java.util.List;

public class AgentTask {

    /**
     * Starts empty. addInstruction appends in call order, and getInstructionList returns this same
     * list.
     */
    private List instructionList = new ArrayList();
    private String taskEnum;

    public AgentTask(String taskEnum) {
        this.taskEnum = taskEnum;
    }

    public void addInstruction(Instruction instruction) {
        instructionList.add(instruction);
    }

    /**
     * Gets the list of instructions
     * 
     * @return list of instructions
     */
    public List getInstructionList() {
        return instructionList;
    }

    public String getTaskEnum() {
        return this.taskEnum;
    }

}
