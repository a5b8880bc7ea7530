package solvotix.tsweb.juergenwagner;

/**
 * The state a session's primary and secondary bitmap pipelines start from
 * (ThrottledPipeline.defaultState).
 */
public final class PipelineState
{
}
