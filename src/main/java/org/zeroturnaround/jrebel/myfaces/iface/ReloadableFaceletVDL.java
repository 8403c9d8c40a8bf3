package org.zeroturnaround.jrebel.myfaces.iface;

/**
 * Implemented by facelet VDL classes which can be updated partially.
 */
public interface ReloadableFaceletVDL {

    /**
     * Forces a reload of partially reloadable VDL artifacts.
     */
    void onUpdate();

}
