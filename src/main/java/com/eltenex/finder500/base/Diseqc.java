/*
 * Holds one DiSEqC protocol version and its ordered list of named port commands. toString returns
 * the version string, so an instance can appear directly as a label.
 */
package com.eltenex.finder500.base;

import java.util.ArrayList;

public class Diseqc {
    private final String version;
    private final ArrayList<DiseqcPortCommand> alDiseQcPorts;

    public Diseqc(String version) {
        this.version = version;
        alDiseQcPorts = new ArrayList<DiseqcPortCommand>();
    }

    public String getVersion() {
        return version;
    }

    public ArrayList<DiseqcPortCommand> getAlDiseQcPorts() {
        return alDiseQcPorts;
    }

    @Override
    public String toString() {
        return getVersion();
    }

    /**
     * Ports keep insertion order. Duplicate names are not checked, and ArrayList.add always
     * returns true.
     */
    public boolean addPort(String name, String command) {
        return alDiseQcPorts.add(new DiseqcPortCommand(name, command));
    }

    /**
     * Inner (non-static) class, so each port command holds a reference to the Diseqc that created
     * it.
     */
    public class DiseqcPortCommand {
        private final String port;
        private final String command;

        public DiseqcPortCommand(String port, String command) {
            this.port = port;
            this.command = command;
        }

        public String getPort() {
            return port;
        }

        public String getCommand() {
            return command;
        }
    }
}
