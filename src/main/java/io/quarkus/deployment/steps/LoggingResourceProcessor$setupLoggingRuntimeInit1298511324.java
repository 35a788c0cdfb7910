/*
 * Sets up runtime logging. A LoggingSetupRecorder is built around the console runtime config, and
 * then initializeLogging is called with the runtime and build-time log configs, three new empty
 * lists, the value under proxykey17 and the NORMAL launch mode. The value under proxykey17 must
 * already be in the startup context, so the task that stores it has to run before this one.
 * Intermediate values pass through an 11-slot chainParameters array, using index 0 and indices 2
 * to 10.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.console.ConsoleRuntimeConfig;
import io.quarkus.runtime.generated.Config;
import io.quarkus.runtime.logging.LogBuildTimeConfig;
import io.quarkus.runtime.logging.LogConfig;
import io.quarkus.runtime.logging.LoggingSetupRecorder;

import java.util.ArrayList;
import java.util.List;

public class LoggingResourceProcessor$setupLoggingRuntimeInit1298511324 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("LoggingResourceProcessor.setupLoggingRuntimeInit");
        deploy_0(startupContext, new Object[11]);
    }

    public void deploy_0(StartupContext startupContext, Object[] chainParameters) {
        chainParameters[10] = Config.ConsoleRuntimeConfig;
        ConsoleRuntimeConfig consoleConfig = (ConsoleRuntimeConfig) chainParameters[10];
        // The console config is wrapped in a RuntimeValue because the recorder's constructor takes
        // it in that form.
        RuntimeValue<ConsoleRuntimeConfig> consoleConfigValue = new RuntimeValue(consoleConfig);
        chainParameters[0] = new LoggingSetupRecorder(consoleConfigValue);
        chainParameters[2] = Config.LogConfig;
        chainParameters[3] = Config.LogBuildTimeConfig;
        // Each list is stored in two adjacent slots (4 and 5, 6 and 7, 8 and 9). The list read
        // back later is therefore the same empty instance created here.
        ArrayList newFirstList = new ArrayList();
        chainParameters[4] = newFirstList;
        chainParameters[5] = chainParameters[4];
        ArrayList newSecondList = new ArrayList();
        chainParameters[6] = newSecondList;
        chainParameters[7] = chainParameters[6];
        ArrayList newThirdList = new ArrayList();
        chainParameters[8] = newThirdList;
        chainParameters[9] = chainParameters[8];
        LoggingSetupRecorder recorder = (LoggingSetupRecorder) chainParameters[0];
        LogConfig logConfig = (LogConfig) chainParameters[2];
        LogBuildTimeConfig logBuildTimeConfig = (LogBuildTimeConfig) chainParameters[3];
        List firstList = (ArrayList) chainParameters[5];
        List secondList = (ArrayList) chainParameters[7];
        List thirdList = (ArrayList) chainParameters[9];
        RuntimeValue proxyValue = (RuntimeValue) startupContext.getValue("proxykey17");
        LaunchMode launchMode = LaunchMode.NORMAL;
        // false and null fill the third and fourth parameters. The launch mode is fixed to NORMAL
        // here, not read from configuration.
        recorder.initializeLogging(logConfig, logBuildTimeConfig, false, null, firstList, secondList, thirdList, proxyValue, launchMode);
    }
}
