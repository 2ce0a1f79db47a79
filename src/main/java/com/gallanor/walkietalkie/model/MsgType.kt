/*
 * Names the kinds of entry that ChatMessage's type field can mark.
 */
package com.gallanor.walkietalkie.model

enum class MsgType { TEXT, IMAGE, VOICE_CLIP, VOICE_STREAM, AUDIO_FRAME, CALL_REQUEST, CALL_CANCEL, TELEMETRY, RALLY, RALLY_CALL, ACK, SOS }
