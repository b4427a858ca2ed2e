package io.branch.search

import io.branch.search.internal.ui.ImageResolver
import io.branch.search.internal.ui.StringResolver
import io.branch.search.ui.Image

/**
 * Resolves an image depending on the type of results we are dealing with.
 *
 * @param app the app result, potentially used if [ImageResolver] is [ImageResolver.FromApp]
 * @param result the link result, potentially used if [ImageResolver] is [ImageResolver.FromLink]
 * @return a non null result
 */
internal fun resolveImage(
    resolver: ImageResolver,
    app: BranchBaseAppResult<*>,
    result: BranchBaseLinkResult?
): Image {
    return when (resolver) {
        ImageResolver.FromApp -> AppImage(app)
        ImageResolver.FromLink -> {
            // FromLink needs a link result. A null one means this resolver was used for an app
            // result, and it fails loudly instead of yielding a blank image.
            result ?: throw RuntimeException("Used $resolver to resolve for an app!")
            LinkImage(result)
        }
    }
}

/**
 * Resolves a string depending on the type of results we are dealing with.
 *
 * @param app the app result, potentially used if [StringResolver] is [StringResolver.AppName]
 * @param result the link result, potentially used if [StringResolver] is [StringResolver.LinkTitle]
 * or [StringResolver.LinkDescription]
 * @return a non null result
 */
internal fun resolveString(
    resolver: StringResolver,
    app: BranchBaseAppResult<*>,
    result: BranchBaseLinkResult?
): String = when (resolver) {
    is StringResolver.Constant -> resolver.value
    is StringResolver.Template -> resolver.format.format(resolveString(resolver.argument, app, result))
    // AppName works with or without a link. LinkTitle and LinkDescription need a link result and
    // throw without one.
    StringResolver.AppName -> app.appName
    StringResolver.LinkTitle -> result?.name ?: throw RuntimeException("Used $resolver to resolve for an app!")
    StringResolver.LinkDescription -> result?.description ?: throw RuntimeException("Used $resolver to resolve for an app!")
}
