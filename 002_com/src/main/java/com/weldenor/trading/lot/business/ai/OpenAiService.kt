/*
 * Sends one user message to the OpenAI Responses API and keeps calling the API until the model
 * answers without function calls. Each round sends the accumulated input list. Function calls in
 * the output are looked up by name in an AiFunctionResolver built from the AiContext, run, and
 * added to the list with their results before the next request. The last Response is returned to
 * the caller.
 */
package com.weldenor.trading.com.weldenor.trading.lot.business.ai

import com.openai.client.OpenAIClient
import com.openai.client.okhttp.OpenAIOkHttpClient
import com.openai.models.responses.FileSearchTool
import com.openai.models.responses.Response
import com.openai.models.responses.ResponseCreateParams
import com.openai.models.responses.ResponseInputItem
import com.openai.models.responses.ResponseOutputItem
import com.openai.models.responses.ResponsePrompt
import com.weldenor.trading.com.weldenor.trading.lot.business.ai.AiFunctionResolver
import com.weldenor.trading.com.weldenor.trading.lot.business.ai.addTools

class OpenAiService(
) {

    enum class AIMessageRole {
        USER,
        ASSISTANT,
        ERROR
    }

    data class AIMessage(
        val message: String,
        val role: AIMessageRole
    )

    private val openAiApiKey = "YOUR_OPENAI_API_KEY"
    private val projectId = "YOUR_OPENAI_PROJECT_ID"
    private val organisationId = "YOUR_OPENAI_ORGANIZATION_ID"
    private val vectorStoreId = "YOUR_VECTOR_STORE_ID"
    private val promptId = "YOUR_PROMPT_ID"

    var client: OpenAIClient = OpenAIOkHttpClient.builder()
        .apiKey(openAiApiKey)
        .organization(organisationId)
        .project(projectId)
        .build()

    suspend fun runConversation(
        msg: String,
        prevResponseId: String?,
        context: AiContext
    ): Response {
        var paramsBuilder = ResponseCreateParams.builder()
            .model("gpt-5")

        // A new conversation starts from the stored prompt, while a follow-up chains to the
        // earlier response so the server supplies the prior history.
        if (prevResponseId == null) {
            paramsBuilder.prompt(
                ResponsePrompt.builder()
                    .id(promptId)
                    .build()
            )
        } else {
            paramsBuilder.previousResponseId(prevResponseId)
        }

        // Stores the response on the server, which lets its id be passed back later as
        // prevResponseId.
        paramsBuilder.store(true)

        val aiFunctionsResolver = AiFunctionResolver.defaultResolvers(context)

        // Grows across rounds: it starts with the user message and gains a call/output pair for
        // each executed function, and the whole list is sent again each round.
        val inputResponses = mutableListOf<ResponseInputItem>()
        inputResponses.add(
            ResponseInputItem.ofMessage(
                ResponseInputItem.Message.builder()
                    .addInputTextContent(msg)
                    .role(ResponseInputItem.Message.Role.USER)
                    .build()
            )
        )

        paramsBuilder.input(ResponseCreateParams.Input.ofResponse(inputResponses))

        paramsBuilder = paramsBuilder.addTool(
            FileSearchTool.builder()
                .addVectorStoreId(vectorStoreId)
                .build()
        )

        // Registers the resolver's functions as tools alongside file search.
        paramsBuilder = paramsBuilder.addTools(aiFunctionsResolver)

        // null means a new request has to be sent; otherwise the output items of the last response are processed
        var iterator: Iterator<ResponseOutputItem>? = null

        while (true) {
            if (iterator == null) {
                val response = client.responses().create(paramsBuilder.build())
                // A response with no function calls is the final answer and is returned as it is.
                if (response.output().none { it.isFunctionCall() }) {
                    return response
                }
                iterator = response.output().iterator()
            }

            while (iterator.hasNext()) {
                val next = iterator.next()

                if (next.isFunctionCall()){
                    val functionCall = next.asFunctionCall()
                    val aiFunction = aiFunctionsResolver.resolve(functionCall.name())
                    // Names the resolver does not know are skipped and get no output item.
                    if (aiFunction != null) {
                        val functionResultString = aiFunction.execute(
                            functionCall.arguments()
                        )
                        val functionOutputResponse = ResponseInputItem.ofFunctionCallOutput(
                            ResponseInputItem.FunctionCallOutput.builder().callId(functionCall.callId()).output(
                                functionResultString
                            ).build())
                        // The call item is added before its output so that the two match by callId
                        // in the next request.
                        inputResponses.add(ResponseInputItem.ofFunctionCall(functionCall))
                        inputResponses.add(
                            functionOutputResponse
                        )
                    }
                }
            }
            // Replaces the request input with the updated list, and clearing the iterator makes
            // the next pass send a new request.
            paramsBuilder.input(ResponseCreateParams.Input.ofResponse(inputResponses))
            iterator = null
        }
    }
}
