/*
 * Declares a single exit operation for whatever implements the app manager.
 */
package ru.ellavia.mxmessenger.interfaces;

public interface IAppManager {
    void exit();
}
