package solvotix.tsweb.juergenwagner;

/**
 * The mode a session's bitmap pipeline starts in (ThrottledPipeline.defaultMode).
 */
public final class PipelineMode
{
}
