/*
 * Native side of NativeVideoHelper: the library "VideoRegAddon", on FFmpeg.
 * One context per helper, kept in its m_nNativeContext. The open file serves the previews
 * (frames scaled to the asked size, as ARGB ints) or, after PrepareConvert, the conversion:
 * span start..stop, subtitle band drawn at the bottom, MPEG-4 video, the audio copied on request.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define JNI(name) Java_welretro_VideoRegAddon_NativeVideoHelper_##name
#define OVERLAY_HEIGHT 80

typedef struct {
	/* The open input file */
	AVFormatContext *m_pFormat;
	AVCodecContext *m_pDecoder;
	AVFrame *m_pFrame;
	AVFrame *m_pKeepFrame;
	AVPacket *m_pPacket;
	int m_nVideoStream;
	int m_nAudioStream;
	int m_bDrained;
	AVRational m_cFrameRate;
	int64_t m_lBaseUS;	/* the file's start time */
	int64_t m_lFrameUS;	/* time of the last decoded frame */
	int m_nCurrentMilliSecond;
	/* Preview frames */
	struct SwsContext *m_pScale;
	int m_nOutWidth;
	int m_nOutHeight;
	/* Conversion */
	AVFormatContext *m_pOutFormat;
	AVCodecContext *m_pEncoder;
	AVStream *m_pOutVideo;
	AVStream *m_pOutAudio;
	AVFrame *m_pEncodeFrame;
	int m_bHeaderWritten;
	int64_t m_lStartUS;
	int64_t m_lStopUS;
	int64_t m_lLastPts;
	int m_nY, m_nU, m_nV;
	uint8_t *m_pOverlayAlpha;	/* width x OVERLAY_HEIGHT */
} CContext;

static jfieldID GetContextField(JNIEnv *env, jobject thiz)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "m_nNativeContext", "J");
}

static CContext *GetContext(JNIEnv *env, jobject thiz)
{
	return (CContext *)(intptr_t)(*env)->GetLongField(env, thiz, GetContextField(env, thiz));
}

static void CloseInput(CContext *p)
{
	avcodec_free_context(&p->m_pDecoder);
	avformat_close_input(&p->m_pFormat);
	av_frame_free(&p->m_pFrame);
	av_frame_free(&p->m_pKeepFrame);
	av_packet_free(&p->m_pPacket);
	p->m_lFrameUS = 0;
	p->m_nCurrentMilliSecond = 0;
}

/* Opens the file and its video decoder: 0 when open, negative (and all closed) when not. */
static int OpenInput(JNIEnv *env, CContext *p, jstring strFileName)
{
	const AVCodec *pCodec = NULL;
	AVStream *pStream;
	const char *strName;
	int nRes;
	CloseInput(p);
	strName = (*env)->GetStringUTFChars(env, strFileName, NULL);
	nRes = avformat_open_input(&p->m_pFormat, strName, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, strFileName, strName);
	if (nRes < 0)
		return -1;
	if (avformat_find_stream_info(p->m_pFormat, NULL) < 0
			|| (p->m_nVideoStream = av_find_best_stream(p->m_pFormat, AVMEDIA_TYPE_VIDEO, -1, -1, &pCodec, 0)) < 0) {
		CloseInput(p);
		return -2;
	}
	pStream = p->m_pFormat->streams[p->m_nVideoStream];
	p->m_pDecoder = avcodec_alloc_context3(pCodec);
	if (avcodec_parameters_to_context(p->m_pDecoder, pStream->codecpar) < 0
			|| avcodec_open2(p->m_pDecoder, pCodec, NULL) < 0) {
		CloseInput(p);
		return -3;
	}
	p->m_nAudioStream = av_find_best_stream(p->m_pFormat, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
	p->m_cFrameRate = av_guess_frame_rate(p->m_pFormat, pStream, NULL);
	if (p->m_cFrameRate.num <= 0 || p->m_cFrameRate.den <= 0)
		p->m_cFrameRate = (AVRational){25, 1};
	p->m_lBaseUS = p->m_pFormat->start_time != AV_NOPTS_VALUE ? p->m_pFormat->start_time : 0;
	p->m_pFrame = av_frame_alloc();
	p->m_pKeepFrame = av_frame_alloc();
	p->m_pPacket = av_packet_alloc();
	p->m_bDrained = 0;
	return 0;
}

static int64_t getDurationMS(CContext *p)
{
	if (!p->m_pFormat || p->m_pFormat->duration == AV_NOPTS_VALUE)
		return 0;
	return p->m_pFormat->duration / 1000;
}

static void SeekTo(CContext *p, int64_t lUS)
{
	int64_t lTarget = p->m_lBaseUS + lUS;
	avformat_seek_file(p->m_pFormat, -1, INT64_MIN, lTarget, lTarget, 0);
	avcodec_flush_buffers(p->m_pDecoder);
	p->m_bDrained = 0;
}

/* Copies an audio packet inside start..stop into the output. */
static void WriteAudio(CContext *p, AVPacket *pPacket)
{
	AVRational cInBase = p->m_pFormat->streams[p->m_nAudioStream]->time_base;
	int64_t lUS, lOffset;
	if (pPacket->pts == AV_NOPTS_VALUE)
		return;
	lUS = av_rescale_q(pPacket->pts, cInBase, AV_TIME_BASE_Q) - p->m_lBaseUS;
	if (lUS < p->m_lStartUS || lUS >= p->m_lStopUS)
		return;
	lOffset = av_rescale_q(p->m_lBaseUS + p->m_lStartUS, AV_TIME_BASE_Q, cInBase);
	pPacket->pts -= lOffset;
	if (pPacket->dts != AV_NOPTS_VALUE)
		pPacket->dts -= lOffset;
	av_packet_rescale_ts(pPacket, cInBase, p->m_pOutAudio->time_base);
	pPacket->stream_index = p->m_pOutAudio->index;
	pPacket->pos = -1;
	av_interleaved_write_frame(p->m_pOutFormat, pPacket);
}

/* Decodes the next video frame into m_pFrame: 1 when there is one, 0 at the end of the file.
 * While converting with sound, the audio read on the way goes to the output. */
static int DecodeNext(CContext *p)
{
	while (1) {
		int nRes = avcodec_receive_frame(p->m_pDecoder, p->m_pFrame);
		if (nRes == 0) {
			int64_t lTime = p->m_pFrame->best_effort_timestamp;
			if (lTime == AV_NOPTS_VALUE)
				lTime = p->m_pFrame->pts != AV_NOPTS_VALUE ? p->m_pFrame->pts : 0;
			p->m_lFrameUS = av_rescale_q(lTime, p->m_pFormat->streams[p->m_nVideoStream]->time_base,
					AV_TIME_BASE_Q) - p->m_lBaseUS;
			p->m_nCurrentMilliSecond = (int)(p->m_lFrameUS / 1000);
			return 1;
		}
		if (nRes != AVERROR(EAGAIN) || p->m_bDrained)
			return 0;
		if (av_read_frame(p->m_pFormat, p->m_pPacket) < 0) {
			avcodec_send_packet(p->m_pDecoder, NULL);
			p->m_bDrained = 1;
			continue;
		}
		if (p->m_pPacket->stream_index == p->m_nVideoStream)
			avcodec_send_packet(p->m_pDecoder, p->m_pPacket);
		else if (p->m_pOutAudio && p->m_pPacket->stream_index == p->m_nAudioStream)
			WriteAudio(p, p->m_pPacket);
		av_packet_unref(p->m_pPacket);
	}
}

/* Encodes a frame (NULL flushes) and writes the packets that come out. */
static int Encode(CContext *p, AVFrame *pFrame)
{
	AVPacket *pPacket = av_packet_alloc();
	int nRes = avcodec_send_frame(p->m_pEncoder, pFrame);
	while (nRes >= 0 && avcodec_receive_packet(p->m_pEncoder, pPacket) == 0) {
		if (pPacket->duration <= 0)
			pPacket->duration = 1;	/* one frame of the encoder's time base */
		av_packet_rescale_ts(pPacket, p->m_pEncoder->time_base, p->m_pOutVideo->time_base);
		pPacket->stream_index = p->m_pOutVideo->index;
		av_interleaved_write_frame(p->m_pOutFormat, pPacket);
	}
	av_packet_free(&pPacket);
	return nRes;
}

static void CloseConvert(CContext *p)
{
	if (p->m_pEncoder && p->m_bHeaderWritten) {
		Encode(p, NULL);
		av_write_trailer(p->m_pOutFormat);
	}
	if (p->m_pOutFormat && !(p->m_pOutFormat->oformat->flags & AVFMT_NOFILE))
		avio_closep(&p->m_pOutFormat->pb);
	avformat_free_context(p->m_pOutFormat);
	p->m_pOutFormat = NULL;
	p->m_pOutVideo = p->m_pOutAudio = NULL;
	p->m_bHeaderWritten = 0;
	avcodec_free_context(&p->m_pEncoder);
	av_frame_free(&p->m_pEncodeFrame);
	av_freep(&p->m_pOverlayAlpha);
	CloseInput(p);
}

JNIEXPORT void JNICALL JNI(Init)(JNIEnv *env, jobject thiz)
{
	CContext *p = calloc(1, sizeof(CContext));
	av_log_set_level(AV_LOG_ERROR);
	(*env)->SetLongField(env, thiz, GetContextField(env, thiz), (jlong)(intptr_t)p);
}

JNIEXPORT void JNICALL JNI(Release)(JNIEnv *env, jobject thiz)
{
	CContext *p = GetContext(env, thiz);
	if (!p)
		return;
	CloseConvert(p);
	sws_freeContext(p->m_pScale);
	free(p);
	(*env)->SetLongField(env, thiz, GetContextField(env, thiz), 0);
}

JNIEXPORT jint JNICALL JNI(OpenInFileScaled)(JNIEnv *env, jobject thiz, jstring strFileName, jint nNewWidth, jint nNewHeight)
{
	CContext *p = GetContext(env, thiz);
	int nRes;
	if (!p || !strFileName)
		return -1;
	nRes = OpenInput(env, p, strFileName);
	if (nRes == 0) {
		p->m_nOutWidth = nNewWidth > 0 ? nNewWidth : p->m_pDecoder->width / 2;
		p->m_nOutHeight = nNewHeight > 0 ? nNewHeight : p->m_pDecoder->height / 2;
	}
	return nRes;
}

JNIEXPORT jint JNICALL JNI(OpenInFile)(JNIEnv *env, jobject thiz, jstring strFileName)
{
	/* Previews at half the video size */
	return JNI(OpenInFileScaled)(env, thiz, strFileName, 0, 0);
}

JNIEXPORT void JNICALL JNI(CloseInFile)(JNIEnv *env, jobject thiz)
{
	CContext *p = GetContext(env, thiz);
	if (p)
		CloseInput(p);
}

JNIEXPORT jlong JNICALL JNI(getDuration)(JNIEnv *env, jobject thiz)
{
	CContext *p = GetContext(env, thiz);
	return p ? getDurationMS(p) : 0;
}

/* The frame shown at lTimeMSec, scaled, as ARGB ints: 1 when written, 0 when there is none. */
JNIEXPORT jint JNICALL JNI(getFrameAt)(JNIEnv *env, jobject thiz, jlong lTimeMSec, jintArray nArBmpData)
{
	CContext *p = GetContext(env, thiz);
	int64_t lTarget = lTimeMSec * 1000, lKeepUS = 0;
	int bFound = 0;
	AVFrame *pKeep;
	if (!p || !p->m_pDecoder || !nArBmpData || p->m_nOutWidth <= 0 || p->m_nOutHeight <= 0
			|| (*env)->GetArrayLength(env, nArBmpData) < p->m_nOutWidth * p->m_nOutHeight)
		return 0;
	pKeep = p->m_pKeepFrame;
	av_frame_unref(pKeep);
	SeekTo(p, lTarget);
	while (DecodeNext(p)) {
		if (bFound && p->m_lFrameUS > lTarget)
			break;
		av_frame_unref(pKeep);
		av_frame_move_ref(pKeep, p->m_pFrame);
		lKeepUS = p->m_lFrameUS;
		bFound = 1;
		if (lKeepUS > lTarget)	/* asked before the first frame */
			break;
	}
	/* At the end of the file the last frame is shown for one frame time only */
	if (!bFound || lKeepUS + av_rescale_q(1, av_inv_q(p->m_cFrameRate), AV_TIME_BASE_Q) <= lTarget)
		return 0;
	p->m_lFrameUS = lKeepUS;
	p->m_nCurrentMilliSecond = (int)(lKeepUS / 1000);
	p->m_pScale = sws_getCachedContext(p->m_pScale, pKeep->width, pKeep->height, pKeep->format,
			p->m_nOutWidth, p->m_nOutHeight, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
	if (!p->m_pScale)
		return 0;
	{
		jint *pData = (*env)->GetIntArrayElements(env, nArBmpData, NULL);
		uint8_t *pDst[4] = {(uint8_t *)pData};
		int nDstStride[4] = {p->m_nOutWidth * 4};
		sws_scale(p->m_pScale, (const uint8_t *const *)pKeep->data, pKeep->linesize, 0, pKeep->height, pDst, nDstStride);
		(*env)->ReleaseIntArrayElements(env, nArBmpData, pData, 0);
	}
	return 1;
}

JNIEXPORT jint JNICALL JNI(getFrameCount)(JNIEnv *env, jobject thiz)
{
	CContext *p = GetContext(env, thiz);
	if (!p || !p->m_pDecoder)
		return 0;
	if (p->m_pFormat->streams[p->m_nVideoStream]->nb_frames > 0)
		return (jint)p->m_pFormat->streams[p->m_nVideoStream]->nb_frames;
	return (jint)av_rescale(getDurationMS(p), p->m_cFrameRate.num, p->m_cFrameRate.den * 1000LL);
}

JNIEXPORT jint JNICALL JNI(getCurrentFrame)(JNIEnv *env, jobject thiz)
{
	CContext *p = GetContext(env, thiz);
	if (!p || !p->m_pDecoder)
		return 0;
	return (jint)av_rescale(p->m_lFrameUS, p->m_cFrameRate.num, p->m_cFrameRate.den * 1000000LL);
}

JNIEXPORT jint JNICALL JNI(getCurrentMilliSecond)(JNIEnv *env, jobject thiz)
{
	CContext *p = GetContext(env, thiz);
	return p ? p->m_nCurrentMilliSecond : 0;
}

JNIEXPORT jint JNICALL JNI(getWidth)(JNIEnv *env, jobject thiz)
{
	CContext *p = GetContext(env, thiz);
	return p && p->m_pDecoder ? p->m_pDecoder->width : 0;
}

JNIEXPORT jint JNICALL JNI(getHeight)(JNIEnv *env, jobject thiz)
{
	CContext *p = GetContext(env, thiz);
	return p && p->m_pDecoder ? p->m_pDecoder->height : 0;
}

/* Opens the input and the MPEG-4 output; the audio track is copied only when bUseSound is set.
 * 0 on success, non-zero when either file can't be opened. */
JNIEXPORT jint JNICALL JNI(PrepareConvert)(JNIEnv *env, jobject thiz, jstring strInFileName, jstring strOutFileName, jboolean bUseSound)
{
	CContext *p = GetContext(env, thiz);
	const AVCodec *pCodec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
	const char *strOut;
	AVCodecContext *pEnc;
	int nRes;
	if (!p || !strInFileName || !strOutFileName || !pCodec)
		return -1;
	CloseConvert(p);
	nRes = OpenInput(env, p, strInFileName);
	if (nRes != 0)
		return nRes;
	strOut = (*env)->GetStringUTFChars(env, strOutFileName, NULL);
	nRes = avformat_alloc_output_context2(&p->m_pOutFormat, NULL, NULL, strOut);
	if (nRes >= 0 && !(p->m_pOutFormat->oformat->flags & AVFMT_NOFILE))
		nRes = avio_open(&p->m_pOutFormat->pb, strOut, AVIO_FLAG_WRITE);
	(*env)->ReleaseStringUTFChars(env, strOutFileName, strOut);
	if (nRes < 0) {
		CloseConvert(p);
		return -4;
	}
	pEnc = p->m_pEncoder = avcodec_alloc_context3(pCodec);
	pEnc->width = p->m_pDecoder->width;
	pEnc->height = p->m_pDecoder->height;
	pEnc->pix_fmt = AV_PIX_FMT_YUV420P;
	pEnc->framerate = p->m_cFrameRate;
	av_reduce(&pEnc->time_base.num, &pEnc->time_base.den, p->m_cFrameRate.den, p->m_cFrameRate.num, 65535);
	pEnc->flags |= AV_CODEC_FLAG_QSCALE;
	pEnc->global_quality = FF_QP2LAMBDA * 3;
	if (p->m_pOutFormat->oformat->flags & AVFMT_GLOBALHEADER)
		pEnc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	p->m_pOutVideo = avformat_new_stream(p->m_pOutFormat, NULL);
	if (avcodec_open2(pEnc, pCodec, NULL) < 0
			|| avcodec_parameters_from_context(p->m_pOutVideo->codecpar, pEnc) < 0) {
		CloseConvert(p);
		return -5;
	}
	p->m_pOutVideo->time_base = pEnc->time_base;
	if (bUseSound && p->m_nAudioStream >= 0) {
		p->m_pOutAudio = avformat_new_stream(p->m_pOutFormat, NULL);
		avcodec_parameters_copy(p->m_pOutAudio->codecpar, p->m_pFormat->streams[p->m_nAudioStream]->codecpar);
		p->m_pOutAudio->codecpar->codec_tag = 0;
		p->m_pOutAudio->time_base = p->m_pFormat->streams[p->m_nAudioStream]->time_base;
	}
	if (avformat_write_header(p->m_pOutFormat, NULL) < 0) {
		CloseConvert(p);
		return -6;
	}
	p->m_bHeaderWritten = 1;
	p->m_pEncodeFrame = av_frame_alloc();
	p->m_pEncodeFrame->format = AV_PIX_FMT_YUV420P;
	p->m_pEncodeFrame->width = pEnc->width;
	p->m_pEncodeFrame->height = pEnc->height;
	av_frame_get_buffer(p->m_pEncodeFrame, 0);
	p->m_lStartUS = 0;
	p->m_lStopUS = INT64_MAX;
	p->m_lLastPts = -1;
	return 0;
}

JNIEXPORT void JNICALL JNI(setStartStopTime)(JNIEnv *env, jobject thiz, jlong lStartTime, jlong lStopTime)
{
	CContext *p = GetContext(env, thiz);
	if (p) {
		p->m_lStartUS = lStartTime;
		p->m_lStopUS = lStopTime;
	}
}

/* The subtitle band: its alpha is what is drawn, in the colour of setColor. */
JNIEXPORT void JNICALL JNI(setOverlayData)(JNIEnv *env, jobject thiz, jintArray nArOverlayData)
{
	CContext *p = GetContext(env, thiz);
	int nSize, n;
	jint *pData;
	if (!p || !p->m_pEncoder || !nArOverlayData)
		return;
	nSize = p->m_pEncoder->width * OVERLAY_HEIGHT;
	if ((*env)->GetArrayLength(env, nArOverlayData) < nSize)
		return;
	if (!p->m_pOverlayAlpha)
		p->m_pOverlayAlpha = av_malloc(nSize);
	pData = (*env)->GetIntArrayElements(env, nArOverlayData, NULL);
	for (n = 0; n < nSize; n++)
		p->m_pOverlayAlpha[n] = (uint8_t)((uint32_t)pData[n] >> 24);
	(*env)->ReleaseIntArrayElements(env, nArOverlayData, pData, JNI_ABORT);
}

/* The subtitle colour, as Y, U, V */
JNIEXPORT void JNICALL JNI(setColor)(JNIEnv *env, jobject thiz, jint nRed, jint nGreen, jint nBlue)
{
	CContext *p = GetContext(env, thiz);
	if (p) {
		p->m_nY = nRed;
		p->m_nU = nGreen;
		p->m_nV = nBlue;
	}
}

JNIEXPORT void JNICALL JNI(SeekConvertFrame)(JNIEnv *env, jobject thiz, jlong lStartTime)
{
	CContext *p = GetContext(env, thiz);
	if (!p || !p->m_pEncoder)
		return;
	SeekTo(p, lStartTime * 1000);
	p->m_lFrameUS = lStartTime * 1000;
	p->m_nCurrentMilliSecond = (int)lStartTime;
}

static void BlendPlane(uint8_t *pPlane, int nLineSize, int nWidth, int nHeight, int nShift, const uint8_t *pAlpha, int nBandWidth, int nValue)
{
	/* The band covers the bottom OVERLAY_HEIGHT rows (of a plane nShift times smaller) */
	int nTop = nHeight - (OVERLAY_HEIGHT >> nShift), x, y;
	for (y = nTop < 0 ? 0 : nTop; y < nHeight; y++) {
		uint8_t *pRow = pPlane + y * nLineSize;
		const uint8_t *pAlphaRow = pAlpha + ((y - nTop) << nShift) * nBandWidth;
		for (x = 0; x < nWidth; x++) {
			int nA = pAlphaRow[x << nShift];
			pRow[x] = (uint8_t)((pRow[x] * (255 - nA) + nValue * nA + 127) / 255);
		}
	}
}

/* Decodes, overlays, encodes and writes one frame: 0 while frames remain before the stop time,
 * non-zero at the stop or the end. */
JNIEXPORT jint JNICALL JNI(ConvertFrame)(JNIEnv *env, jobject thiz)
{
	CContext *p = GetContext(env, thiz);
	AVFrame *pOut;
	if (!p || !p->m_pEncoder)
		return -1;
	pOut = p->m_pEncodeFrame;
	while (DecodeNext(p)) {
		if (p->m_lFrameUS < p->m_lStartUS)
			continue;
		if (p->m_lFrameUS >= p->m_lStopUS)
			return 1;
		p->m_pScale = sws_getCachedContext(p->m_pScale, p->m_pFrame->width, p->m_pFrame->height, p->m_pFrame->format,
				pOut->width, pOut->height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
		if (!p->m_pScale || av_frame_make_writable(pOut) < 0)
			return -1;
		sws_scale(p->m_pScale, (const uint8_t *const *)p->m_pFrame->data, p->m_pFrame->linesize, 0,
				p->m_pFrame->height, pOut->data, pOut->linesize);
		if (p->m_pOverlayAlpha) {
			BlendPlane(pOut->data[0], pOut->linesize[0], pOut->width, pOut->height, 0, p->m_pOverlayAlpha, pOut->width, p->m_nY);
			BlendPlane(pOut->data[1], pOut->linesize[1], AV_CEIL_RSHIFT(pOut->width, 1), AV_CEIL_RSHIFT(pOut->height, 1), 1, p->m_pOverlayAlpha, pOut->width, p->m_nU);
			BlendPlane(pOut->data[2], pOut->linesize[2], AV_CEIL_RSHIFT(pOut->width, 1), AV_CEIL_RSHIFT(pOut->height, 1), 1, p->m_pOverlayAlpha, pOut->width, p->m_nV);
		}
		pOut->pts = av_rescale_q(p->m_lFrameUS - p->m_lStartUS, AV_TIME_BASE_Q, p->m_pEncoder->time_base);
		if (pOut->pts <= p->m_lLastPts)
			pOut->pts = p->m_lLastPts + 1;
		p->m_lLastPts = pOut->pts;
		return Encode(p, pOut) < 0 ? -1 : 0;
	}
	return 1;
}

/* Flushes the encoder, writes the trailer and closes both files. */
JNIEXPORT void JNICALL JNI(CloseConvert)(JNIEnv *env, jobject thiz)
{
	CContext *p = GetContext(env, thiz);
	if (p)
		CloseConvert(p);
}
